/*
 * Base for rows of a joined query: it reports the join's selected columns as its properties and
 * finds a property's position by scanning them for the same table column, returning -1 when
 * nothing matches.
 */
package com.elrafen.db.joins;

import com.elrafen.db.properties.ManagedObjectProperty;

/**
 * Joined result set row.
 * 
 *
 */
public abstract class JoinResultRow implements ManagedResultRow {

    private ManagedJoin<?> join;

    public JoinResultRow(ManagedJoin<?> j) {
        this.join = j;
    }

    @Override
    public ManagedObjectProperty<?>[] getProperties() {
        return join.getProperties();
    }

    @Override
    public int getColumnIndex(ManagedObjectProperty<?> prop) {
        ManagedObjectProperty<?>[] props = join.getProperties();
        for (int i = 0; i < props.length; i++) {
            if (props[i] instanceof ManagedObjectProperty<?> && prop.isSameTableColumn(props[i])) {
                return i;
            }
        }
        return -1;
    }

}
