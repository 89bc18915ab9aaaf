/*
 * Destination stop in MyCarrier's JSON shape, adding country and locationType and using the key
 * zipCode; every field is a non-null String without a default, so decoding fails on any missing or
 * null key.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each SerialName equals its property name, so the JSON keys stay fixed if a property is renamed.
 */
@Serializable
data class MyCarrierDestinationStop(
    @SerialName("city")
    val city: String,
    @SerialName("companyName")
    val companyName: String,
    @SerialName("contactEmail")
    val contactEmail: String,
    @SerialName("contactFirstName")
    val contactFirstName: String,
    @SerialName("contactLastName")
    val contactLastName: String,
    @SerialName("contactPhone")
    val contactPhone: String,
    @SerialName("country")
    val country: String,
    @SerialName("locationType")
    val locationType: String,
    @SerialName("state")
    val state: String,
    @SerialName("streetLine1")
    val streetLine1: String,
    @SerialName("streetLine2")
    val streetLine2: String,
    @SerialName("zipCode")
    val zipCode: String
)
