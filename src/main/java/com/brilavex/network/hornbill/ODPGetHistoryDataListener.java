package com.brilavex.network.hornbill;

import com.sun.cds.shopping.proxy.data.HistoryData;

/**
 * History in the proxy's HistoryData type, unlike ODPGetHistoryListener's model type.
 */
public interface ODPGetHistoryDataListener extends ODPListener
{
  /**
   * passed the order 
   * @param history
   */
  void historyDataReceived( HistoryData history );
  
}
