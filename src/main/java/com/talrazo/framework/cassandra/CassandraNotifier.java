/*
 * Contract for receiving string-keyed alert details together with their AlertType.
 */
package com.talrazo.framework.cassandra;

import java.util.HashMap;

public interface CassandraNotifier {
    
    void setAlertDetails(HashMap <String, String> hmalertDetails, AlertType alertType);
    
}
