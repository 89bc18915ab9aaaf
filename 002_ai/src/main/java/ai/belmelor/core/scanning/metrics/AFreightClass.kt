package ai.belmelor.core.scanning.metrics

/**
 * Freight class of an object, given by its density and class number.
 */
data class AFreightClass(val density: Float,
                         val number: Float)
