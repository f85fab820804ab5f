-- The engine's message store and MDB list, read by MonitorEJB, MonitorMdbEJB and the MDB host.
-- Message status: 0 error, 1 pending (taken by the engine), 2 processed, 3 cancelled.
CREATE TABLE IF NOT EXISTS monitor_queue (
	queue_name VARCHAR(100) PRIMARY KEY,
	input_queue BOOLEAN NOT NULL
);

CREATE TABLE IF NOT EXISTS monitor_message (
	message_id VARCHAR(64) PRIMARY KEY,
	queue_name VARCHAR(100) NOT NULL REFERENCES monitor_queue (queue_name),
	input_message BOOLEAN NOT NULL,
	status INTEGER NOT NULL,
	message_date TIMESTAMP NOT NULL DEFAULT now(),
	xml TEXT
);

CREATE TABLE IF NOT EXISTS monitor_mdb_group (
	group_id INTEGER PRIMARY KEY,
	group_name VARCHAR(100) NOT NULL
);

CREATE TABLE IF NOT EXISTS monitor_mdb (
	mdb_name VARCHAR(100) PRIMARY KEY,
	group_id INTEGER NOT NULL REFERENCES monitor_mdb_group (group_id),
	path_mdb VARCHAR(255) NOT NULL
);
