/*
 * Maps an order response to and from a plain JSON list of strings, so no wrapper object appears on
 * the wire.
 */
package ai.belmelor.core.mycarrier.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object MyCarrierOrderResponseSerializer : KSerializer<MyCarrierOrderResponse> {

    /**
     * Describing the type as a string list keeps the descriptor consistent with what serialize and
     * deserialize exchange.
     */
    override val descriptor: SerialDescriptor =
        listSerialDescriptor(String.serializer().descriptor)

    override fun serialize(encoder: Encoder, value: MyCarrierOrderResponse) {
        encoder.encodeSerializableValue(ListSerializer(String.serializer()), value.referenceIds)
    }

    override fun deserialize(decoder: Decoder): MyCarrierOrderResponse {
        // For example, ["A1","B2"] becomes referenceIds [A1, B2].
        val referenceIds = decoder.decodeSerializableValue(ListSerializer(String.serializer()))
        return MyCarrierOrderResponse(referenceIds)
    }
}
