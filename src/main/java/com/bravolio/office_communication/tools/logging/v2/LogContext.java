/*
 * Collects one log entry as an ordered list of sections: a common section created first, then one
 * section for each forLevel call, each holding messages, eager vars and lazy LogVars. The adding
 * methods write to the last section and return the same object. forLevel instead returns a copy
 * with a new section appended, leaving the original untouched. log() picks the entry level from
 * the sections and asks the LoggerBase whether that level is active. It then merges the sections
 * that apply into one line of text and hands that line, with the error, to the logger.
 */
package com.bravolio.office_communication.tools.logging.v2;

import com.bravolio.office_communication.tools.logging.ELogLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds one log entry. Messages, vars and errors given before any forLevel belong to every level;
 * those given after forLevel(level) are written only while that level is active. log() writes one
 * entry at the least verbose level named (INFO when none is named). forLevel hands back a derived
 * context, so a kept base context never carries the level sections of one entry into the next.
 */
public class LogContext
{
    //-------------------------------------------------------------------------
    /** messages and vars of one level (or of every level, when the level is null). */
    private static class Section
    {
        private Section(ELogLevel eLevel)
        {
            m_eLevel = eLevel;
        }

        /**
         * Copies the lists and the map but not the objects in them, so var values and LogVars are
         * shared between the original and the copy.
         */
        private Section copy()
        {
            Section aCopy = new Section(m_eLevel);
            aCopy.m_lMessages.addAll(m_lMessages);
            aCopy.m_lVars.putAll(m_lVars);
            aCopy.m_lLazyVars.addAll(m_lLazyVars);
            return aCopy;
        }

        private final ELogLevel           m_eLevel;
        private final List<String>        m_lMessages = new ArrayList<String>();
        private final Map<String, Object> m_lVars     = new LinkedHashMap<String, Object>();
        private final List<LogVars>       m_lLazyVars = new ArrayList<LogVars>();
    }

    //-------------------------------------------------------------------------
    private LogContext(LoggerBase aLogger)
    {
        m_aLogger = aLogger;
        // The common section is added up front, so the list is never empty and impl_current()
        // always finds a section.
        m_lSections.add(new Section(null));
    }

    //-------------------------------------------------------------------------
    public static LogContext create(LoggerBase aLogger)
    {
        return new LogContext(aLogger);
    }

    //-------------------------------------------------------------------------
    public LogContext inCategory(String... lCategories)
    {
        // Categories are appended in call order and later joined with a slash, e.g.
        // inCategory("jms", "client") gives the prefix [jms/client].
        for (String sCategory : lCategories)
            m_lCategories.add(sCategory);
        return this;
    }

    //-------------------------------------------------------------------------
    public LogContext withMessage(String sMessage)
    {
        // Goes to the last section, which is the level named by the latest forLevel, or the common
        // section if there was none.
        impl_current().m_lMessages.add(sMessage);
        return this;
    }

    //-------------------------------------------------------------------------
    public LogContext forLevel(ELogLevel eLevel)
    {
        LogContext aDerived = new LogContext(m_aLogger);
        // Drops the common section the constructor added, because the copied sections already
        // contain one.
        aDerived.m_lSections.clear();
        for (Section aSection : m_lSections)
            aDerived.m_lSections.add(aSection.copy());
        aDerived.m_lCategories.addAll(m_lCategories);
        // The error is shared by reference; a later withError on either context only changes that
        // context's field.
        aDerived.m_aError = m_aError;
        aDerived.m_lSections.add(new Section(eLevel));
        return aDerived;
    }

    //-------------------------------------------------------------------------
    public LogContext setVar(String sName, Object aValue)
    {
        // A name set twice in one section keeps the last value; across sections the later section
        // wins when log() merges them.
        impl_current().m_lVars.put(sName, aValue);
        return this;
    }

    //-------------------------------------------------------------------------
    public LogContext withVars(LogVars iVars)
    {
        // Stored unevaluated; defineVars runs only when log() actually writes the entry.
        impl_current().m_lLazyVars.add(iVars);
        return this;
    }

    //-------------------------------------------------------------------------
    public LogContext withError(Throwable aError)
    {
        // Only one error is kept, so a second call replaces the first.
        m_aError = aError;
        return this;
    }

    //-------------------------------------------------------------------------
    /** writes the entry; never throws, so it can be used inside catch blocks. */
    public void log()
    {
        try
        {
            ELogLevel eEntryLevel = null;
            for (Section aSection : m_lSections)
            {
                // The highest ordinal wins, e.g. forLevel(E_DEBUG) followed by forLevel(E_WARNING)
                // logs at E_WARNING.
                if (aSection.m_eLevel != null && (eEntryLevel == null || aSection.m_eLevel.ordinal() > eEntryLevel.ordinal()))
                    eEntryLevel = aSection.m_eLevel;
            }
            if (eEntryLevel == null)
                eEntryLevel = ELogLevel.E_INFO;

            // When the entry level is off, nothing is merged and no LogVars is evaluated.
            if ( ! m_aLogger.isActive(eEntryLevel))
                return;

            List<String>        lMessages = new ArrayList<String>();
            Map<String, Object> lVars     = new LinkedHashMap<String, Object>();
            for (Section aSection : m_lSections)
            {
                // The common section always counts, and a level section counts if it is the entry
                // level or is active itself. Example: with sections common, DEBUG and WARNING on a
                // logger where E_DEBUG is inactive, the common and WARNING parts are written and
                // DEBUG is dropped.
                if (aSection.m_eLevel != null && aSection.m_eLevel != eEntryLevel && ! m_aLogger.isActive(aSection.m_eLevel))
                    continue;
                lMessages.addAll(aSection.m_lMessages);
                lVars.putAll(aSection.m_lVars);
                for (LogVars iVars : aSection.m_lLazyVars)
                {
                    try
                    {
                        // A failing LogVars puts its error text under LogVars-Error instead of
                        // aborting the entry, and a second failure overwrites that key.
                        iVars.defineVars(lVars);
                    }
                    catch (Throwable ex)
                    {
                        lVars.put("LogVars-Error", ex.toString());
                    }
                }
            }

            StringBuilder sLog = new StringBuilder(256);
            if ( ! m_lCategories.isEmpty())
                sLog.append("[").append(StringUtils.join(m_lCategories, "/")).append("] ");
            sLog.append(StringUtils.join(lMessages, " "));
            // The output reads like "[jms/client] started queue {id=7}", because LinkedHashMap's
            // toString gives braces with key=value pairs in insertion order.
            if ( ! lVars.isEmpty())
                sLog.append(" ").append(lVars);

            m_aLogger.log(eEntryLevel, sLog.toString(), m_aError);
        }
        catch (Throwable ex)
        {
            // Writing to stderr here keeps log() from throwing even if the logger itself fails.
            System.err.println("LogContext.log : failed : " + ex);
        }
    }

    //-------------------------------------------------------------------------
    private Section impl_current()
    {
        return m_lSections.get(m_lSections.size() - 1);
    }

    //-------------------------------------------------------------------------
    private final LoggerBase    m_aLogger;
    private final List<String>  m_lCategories = new ArrayList<String>();
    private final List<Section> m_lSections   = new ArrayList<Section>();
    private Throwable           m_aError      = null;
}
