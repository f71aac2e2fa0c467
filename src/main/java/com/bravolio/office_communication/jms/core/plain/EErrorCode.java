package com.bravolio.office_communication.jms.core.plain;

/**
 * Error state of a JMS message bean.
 */
public enum EErrorCode
{
    E_OK,
    E_GENERAL,
    E_CUSTOM
}
