/*
 * Translation contract: tr maps a key, and trc maps a key within a context.
 */
package com.elrafen.i18n;

public interface I18Nbase
{

public abstract String tr(String key);

public abstract String trc(String context, String key);

}
