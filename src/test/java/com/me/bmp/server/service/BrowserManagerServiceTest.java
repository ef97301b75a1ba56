/*
 * Checks two parts of the browser manager service start-up against the shared test host: seeding
 * the history-deletion parameter and rewriting the ReadOnly.Mode property in
 * security-properties.xml. Because synchronousStart registers listeners on process-wide
 * singletons, the first test reads their private lists through reflection, snapshots them first
 * and trims them back afterwards.
 */
package com.me.bmp.server.service;

import static com.me.bmp.TestHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.sym.server.admin.CustomGroupUtil;
import com.me.bmp.TestHost;
import com.me.bmp.server.inv.datachangelistener.InventorySummaryHandler;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BrowserManagerServiceTest {

    @Test
    void startSeedsTheHistoryPeriodOnlyWhenUnset() throws Exception {
        TestHost.host();
        // These are the live lists held by the singletons, so the retainAll calls in finally
        // change what the singletons hold.
        List<?> groupListeners = listeners(CustomGroupUtil.getInstance());
        List<?> summaryListeners = listeners(InventorySummaryHandler.getInstance());
        List<?> hostGroupListeners = List.copyOf(groupListeners);
        List<?> hostSummaryListeners = List.copyOf(summaryListeners);
        try {
            // A stored value of 45 must survive start-up, and only after the row is deleted does
            // start write the value 30.
            SyMUtil.updateSyMParameter("bsp_history_deletion_period", "45");
            new BrowserManagerService().synchronousStart();
            assertEquals("45", SyMUtil.getSyMParameter("bsp_history_deletion_period"));
            sql("DELETE FROM SyMParameter WHERE PARAM_NAME = 'bsp_history_deletion_period'");
            new BrowserManagerService().synchronousStart();
            assertEquals("30", SyMUtil.getSyMParameter("bsp_history_deletion_period"));
        } finally {
            // Each start registers its listeners again; the shared host keeps only those of its own start.
            groupListeners.retainAll(hostGroupListeners);
            summaryListeners.retainAll(hostSummaryListeners);
        }
    }

    /**
     * Returns the field's own list object, not a copy, so changes made through it reach the
     * holder.
     */
    private static List<?> listeners(Object holder) throws ReflectiveOperationException {
        Field field = holder.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        return (List<?>) field.get(holder);
    }

    @Test
    void readOnlyModeIsWrittenIntoTheSecurityProperties() throws Exception {
        TestHost.host();
        Path file;
        // The walk is closed by try-with-resources, and orElseThrow fails the test if the host has
        // no such file.
        try (Stream<Path> files = Files.walk(Paths.get(System.getProperty("server.home")))) {
            file = files.filter(path -> path.endsWith("security-properties.xml")).findFirst().orElseThrow();
        }
        // A second property is written so the test can check that the rewrite keeps unrelated
        // entries.
        Files.writeString(file, "<security><properties><property name=\"ReadOnly.Mode\" value=\"false\"/>"
                + "<property name=\"other\" value=\"x\"/></properties></security>");
        BrowserManagerService.modifyReadOnlyModeInSecurityXML(true);
        String written = Files.readString(file);
        assertEquals(true, written.contains("name=\"ReadOnly.Mode\" value=\"true\""), written);
        assertEquals(true, written.contains("name=\"other\" value=\"x\""), written);
    }
}
