package com.calnevio.taointegratormonitor.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.faces.context.FacesContext;

import org.apache.log4j.Logger;

public final class MessageUtil {
	private static Logger log = Logger.getLogger(MessageUtil.class);

	private MessageUtil() {
	}
	/** identifies the resource bundle source (use "msgs") */
	public static final String DEFAULT_SOURCE_ALIAS = "msgs";

	/**
	 * Obtiene el texto de mensaje traducido e interpolado.
	 * 
	 * @param msgKey
	 *            esto, es la clave bajo la cual se recupera la cadena tra.
	 * @param msgParams
	 *            son los args que preceden a una cadena.
	 * @param resourceAlias
	 *            es la constante para seleccionar la propiedad de archivo correcta.
	 * @return Un string inerpretado e i18n del artefacto de origen dado.
	 */
	public static String getLabel(String msgKey, Object[] msgParams, String resourceAlias) {
		// Needs a current FacesContext. resourceAlias is the bundle's var name, normally
		// DEFAULT_SOURCE_ALIAS.
		FacesContext fc = FacesContext.getCurrentInstance();
		ResourceBundle bundle = fc.getApplication().getResourceBundle(fc, resourceAlias);
		return getText(bundle, msgKey, msgParams);
	}

	/**
	 * Obtiene el texto de mensaje traducido e interpolado.
	 * 
	 * @param msgKey
	 *            esto, es la clave bajo la cual se recupera la cadena tra.
	 * @param resourcealias
	 *            es la constante para seleccionar la propiedad de archivo correcta.
	 * @return Un string inerpretado e i18n del artefacto de origen dado.
	 */
	public static String getLabel(String msgKey, String resourcealias) {
		FacesContext fc = FacesContext.getCurrentInstance();
		ResourceBundle bundle = fc.getApplication().getResourceBundle(fc, resourcealias);
		// With no arguments the text still goes through MessageFormat, so single quotes in it act
		// as quoting characters.
		return getText(bundle, msgKey, new Object[0]);
	}

	/**
	 * Returns "???key???" instead of throwing when the key is missing, or when the bundle or key
	 * is null. For example, "title" gives "???title???". A malformed pattern is not caught.
	 */
	private static String getText(ResourceBundle bundle, String msgKey, Object[] msgParams) {
		String label = "???" + msgKey + "???";
		try {
			label = MessageFormat.format(bundle.getString(msgKey), msgParams);
		} catch (MissingResourceException e) {
			log.error("[getText] key not found");
		} catch (NullPointerException e) {
			log.error("[getText] key not found");
		}
		return label;
	}
}
