package ai.belmelor.core.ui.scanner

/** User decided to discard the shipment. */
internal fun discardShipmentAction() {
    // This only delegates to the shared deps and changes no activity state.
    ScanActivity.deps.onDiscardShipment()
}
