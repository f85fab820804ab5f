/*
 * Application-scoped JSF bean that reads the country and language catalogues from XML files once,
 * when it is constructed, and exposes them as lists of transfer objects together with a fixed
 * application code. The constructor does all of the loading with one XmlServices instance: it
 * loads the country file, queries it, then loads the language file into the same instance and
 * queries that. Each returned element is turned into a TO from its "code" and "name" attributes.
 */
package com.calnevio.taointegratormonitor.systemapplication.mb;

import com.calnevio.taointegratormonitor.system.to.CountryTO;
import com.calnevio.taointegratormonitor.system.to.LanguageTO;
import com.tinet.comun.xml.XmlServices;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.faces.bean.ApplicationScoped;
import javax.faces.bean.ManagedBean;

import org.apache.log4j.Logger;

@ManagedBean
@ApplicationScoped
public class SystemApplicationMB implements Serializable {

    private static final long serialVersionUID = 4030920640556190477L;

    private static Logger log = Logger.getLogger(SystemApplicationMB.class);
    private List<CountryTO> countryList;
    private List<LanguageTO> languageList;

    private String applicationCode;

    public String getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    /**
     * Any exception stops the loading part-way, so which fields end up set depends on how far it
     * got. For example, if language.xml fails to load, countryList has not been created yet and
     * stays null. If a later step fails, countryList may be only partly filled. applicationCode is
     * set only after both loops finish.
     */
    public SystemApplicationMB() {
        log.debug("Creating SystemApplicationMB.");
        XmlServices oXmlServices = new XmlServices();
        try {
            // Both file paths are built from the CONFIG_PATH environment variable. For example,
            // "/etc/app" gives "/etc/app/country.xml" and "/etc/app/language.xml".
            String configPath = System.getenv("CONFIG_PATH");
            String country = configPath + "/country.xml";
            String language = configPath + "/language.xml";

            //Obtiene paises
            oXmlServices.loadXMLfromFile(country);
            // This query runs before the second load, because the second load replaces the
            // document held by oXmlServices. Only country elements under the appl entry whose name
            // is 'default' are selected.
            Vector xmlCountry = oXmlServices.getSubElementsSelectedWithAttributes("/root/appl[@name='default']/country");
            //Obtiene idiomas
            oXmlServices.loadXMLfromFile(language);
            Vector xmlLanguage = oXmlServices.getSubElementsSelectedWithAttributes("/root/language");

            CountryTO count = null;
            countryList = new ArrayList<>();
            for (int i = 0; i < xmlCountry.size(); i++) {
                // Each element of the Vector is cast to a Hashtable keyed by attribute name. An
                // attribute that is absent leaves the code or name null.
                Hashtable hmCountry = (Hashtable) xmlCountry.get(i);
                count = new CountryTO();
                count.setCode((String) hmCountry.get("code"));
                count.setName((String) hmCountry.get("name"));
                countryList.add(count);
            }

            LanguageTO lang = null;
            languageList = new ArrayList<>();
            for (int i = 0; i < xmlLanguage.size(); i++) {
                Hashtable hmLanguage = (Hashtable) xmlLanguage.get(i);
                lang = new LanguageTO();
                lang.setCode((String) hmLanguage.get("code"));
                lang.setName((String) hmLanguage.get("name"));
                languageList.add(lang);
            }

            applicationCode = "APP011";
        } catch (Exception e) {
            // The failure is only logged. The bean is still created, with whatever was loaded
            // before the error.
            log.error(e);
        }
    }

    public List<CountryTO> getCountryList() {
        return countryList;
    }

    public void setCountryList(List<CountryTO> countryList) {
        this.countryList = countryList;
    }

    public List<LanguageTO> getLanguageList() {
        return languageList;
    }

    public void setLanguageList(List<LanguageTO> languageList) {
        this.languageList = languageList;
    }
}
