/*
 * Extension properties that build slash-separated keys from an AbstractCatalogData's customer plus
 * its folderId or its catalog.
 */
@file:JvmName("AbstractCatalogDataExtensionsKt")

package com.velrotor.reader.model.content

val AbstractCatalogData.catalogKey: String
    get() = "$customer/$folderId"
val AbstractCatalogData.catalogEditionKey: String
    get() = "$customer/$catalog"
