/*
 * Contract for fetching the ApiActionStub list kept under a given type string.
 */
package com.TalraNo.NetClient.Actions;

import java.util.List;

public interface PersistentActionsProviderStub {
    List<ApiActionStub> getActionsOfType(String type);
}
