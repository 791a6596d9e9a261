/*
 * Serializable value pairing a product id with a type string, with equality and hashing based on
 * both.
 */
package com.velrotor.reader.model.content

import java.io.Serializable

/**
 * Product object that holds the productId and type
 */
class Product(
    val productId: String,
    val type: String
): Serializable {

    /**
     * The empty companion object gives extension functions a place to attach to Product.
     */
    companion object {}

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        return other is Product
                && productId == other.productId
                && type == other.type

    }

    override fun hashCode(): Int {
        // Both fields are non-null, so hashing needs no null checks.
        var result = productId.hashCode()
        result = 31 * result + type.hashCode()
        return result
    }

    override fun toString(): String {
        return "Product(productId=$productId, type=$type)"
    }
}
