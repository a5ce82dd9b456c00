/*
 * Mutable accumulator that pendingReceived fills for each counterparty and support type before
 * building a PendingReceivedGroup.
 */
package com.pritelor.taxengine.modules.ats.service;

import java.util.ArrayList;
import java.util.List;

final class PendingGroupBuilder {
    String counterpartyId;
    String counterpartyName;
    String supportType;
    final List<AtsRetentionControlService.RetentionControlRow> rows = new ArrayList<>();
}
