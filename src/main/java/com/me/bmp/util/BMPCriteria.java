package com.me.bmp.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/** Criteria shared by the list views. */
public class BMPCriteria {

    private static final Integer MANAGED = 61;
    private static final Integer INSTALLED = 22;

    /** Computers that the agent manages and that this module manages. */
    public static Criteria getManagedCriteria() {
        return new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedResourceBsp", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL));
    }

    /** Managed computers whose agent is installed. */
    public static Criteria getDCEnabledCriteria() {
        return new Criteria(Column.getColumn("ManagedComputer", "MANAGED_STATUS"), MANAGED, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedComputer", "INSTALLATION_STATUS"), INSTALLED, QueryConstants.EQUAL));
    }
}
