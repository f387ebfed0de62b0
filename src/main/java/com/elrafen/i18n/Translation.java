/*
 * Something that can report its own translated text through getTranslation.
 */
package com.elrafen.i18n;

public interface Translation
{
public String getTranslation();
}
