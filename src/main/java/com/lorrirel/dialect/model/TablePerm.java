package com.lorrirel.dialect.model;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;

/**
 * Permissions on a table. They form two ladders, VIEW < EDIT < CONTEXT_ADMIN for spreadsheets and
 * Q_VIEW < Q_EDIT < Q_SAVE for queries; each one includes the ones below it.
 */
public enum TablePerm {
    VIEW(null),
    EDIT(VIEW),
    CONTEXT_ADMIN(EDIT),
    Q_VIEW(null),
    Q_EDIT(Q_VIEW),
    Q_SAVE(Q_EDIT);

    private final TablePerm below;

    TablePerm(TablePerm below) {
        this.below = below;
    }

    /** Each permission, followed by every permission it includes, without duplicates. */
    public static List<TablePerm> expand(Collection<TablePerm> perms) {
        List<TablePerm> result = Lists.newArrayList();
        for (TablePerm perm : perms) {
            for (TablePerm p = perm; p != null; p = p.below) {
                if (!result.contains(p)) {
                    result.add(p);
                }
            }
        }
        return result;
    }
}
