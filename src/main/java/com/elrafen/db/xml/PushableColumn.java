/*
 * Empty marker interface; column classes implement it to tag themselves without adding methods.
 */
package com.elrafen.db.xml;

public interface PushableColumn {

}
