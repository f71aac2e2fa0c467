/*
 * Tests the fluent LogContext from inCategory() through a RecordingLogger that stores each entry
 * as its level, the formatted text, and " !" plus the error message. One chain names INFO and
 * DEBUG sections. It must produce a single entry at INFO, add the DEBUG vars only while DEBUG is
 * active, and run no withVars lambda when INFO is inactive. A base context holding one var is
 * reused for three entries to show that level, message and error do not carry over.
 */
package com.bravolio.office_communication.tools.logging.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bravolio.office_communication.tools.logging.ELogLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** One entry per log() at the least verbose level named; level sections only while active. */
public class LogContextTest
{
    /** records entries; the active levels are given. */
    private static class RecordingLogger extends LoggerBase
    {
        RecordingLogger(ELogLevel... lActive)
        {
            // noneOf plus addAll also accepts zero levels, which EnumSet.of would not.
            m_lActive = EnumSet.noneOf(ELogLevel.class);
            m_lActive.addAll(Arrays.asList(lActive));
        }

        @Override
        public boolean isActive(ELogLevel eLevel)
        {
            return m_lActive.contains(eLevel);
        }

        @Override
        protected void log(ELogLevel eLevel, String sLog, Throwable aException)
        {
            // With level E_ERROR, text "[Worker] Failed {Id=w1}" and a RuntimeException("boom"),
            // this stores "E_ERROR [Worker] Failed {Id=w1} !boom".
            m_lEntries.add(eLevel + " " + sLog + (aException == null ? "" : " !" + aException.getMessage()));
        }

        final Set<ELogLevel> m_lActive;
        final List<String>   m_lEntries = new ArrayList<String>();
    }

    private static void chain(Logger LOG, List<String> lDefined)
    {
        // Each lambda records its own section in lDefined, so tests can see whether a vars lambda
        // ran at all, not only whether its vars were printed.
        LOG.inCategory("Spreadsheet", "Server")
           .withMessage("Start")
           .forLevel(ELogLevel.E_INFO).withVars(v -> { lDefined.add("info"); v.put("Method", "create"); })
           .forLevel(ELogLevel.E_DEBUG).withVars(v -> { lDefined.add("debug"); v.put("Content", "body"); })
           .log();
    }

    @Test
    public void debugVarsJoinTheInfoEntryOnlyWhileDebugIsActive()
    {
        RecordingLogger aInfo     = new RecordingLogger(ELogLevel.E_INFO);
        List<String>    lDefined  = new ArrayList<String>();
        chain(aInfo, lDefined);
        // With only INFO active, the entry holds just Method, and the DEBUG lambda never ran.
        assertEquals(Arrays.asList("E_INFO [Spreadsheet/Server] Start {Method=create}"), aInfo.m_lEntries);
        assertEquals(Arrays.asList("info"), lDefined);

        RecordingLogger aDebug = new RecordingLogger(ELogLevel.E_INFO, ELogLevel.E_DEBUG);
        chain(aDebug, new ArrayList<String>());
        // With DEBUG also active there is still one entry at E_INFO, the least verbose level
        // named, with both sections' vars in the order they were defined.
        assertEquals(Arrays.asList("E_INFO [Spreadsheet/Server] Start {Method=create, Content=body}"), aDebug.m_lEntries);

        RecordingLogger aOff = new RecordingLogger(ELogLevel.E_WARNING);
        lDefined.clear();
        chain(aOff, lDefined);
        // With neither named level active nothing is logged and neither lambda is evaluated.
        assertTrue(aOff.m_lEntries.isEmpty());
        assertTrue(lDefined.isEmpty());
    }

    @Test
    public void aKeptBaseContextCarriesNoLevelSectionIntoTheNextEntry()
    {
        RecordingLogger aLog  = new RecordingLogger(ELogLevel.E_INFO, ELogLevel.E_ERROR);
        // aBase is reused three times, so each forLevel or withMessage call on it must leave aBase
        // itself unchanged.
        LogContext      aBase = aLog.inCategory("Worker").setVar("Id", "w1");

        aBase.forLevel(ELogLevel.E_INFO).withMessage("Start").log();
        aBase.forLevel(ELogLevel.E_ERROR).withMessage("Failed").withError(new RuntimeException("boom")).log();
        // With no forLevel the entry comes out at E_INFO and carries only Id=w1, without the
        // earlier message or error.
        aBase.withMessage("End").log();

        assertEquals(Arrays.asList("E_INFO [Worker] Start {Id=w1}",
                                   "E_ERROR [Worker] Failed {Id=w1} !boom",
                                   "E_INFO [Worker] End {Id=w1}"), aLog.m_lEntries);
        assertFalse(aLog.m_lEntries.get(2).contains("Failed"));
    }
}
