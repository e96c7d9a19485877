/*
 * Client-side contract for submitting operation log entries and alerts as maps.
 */
package com.dravotia.elc.client.services;

import java.util.Map;

public interface ElcClientService {
    public abstract Map writeLog(Map logMap)throws Exception;

    public abstract Map writeAlert(Map alertMap);
}
