/*
 * Pairs a url string with a hash string, with data-class equality and copy.
 */
package com.velrotor.reader.utilities.network

data class TemplatePackageInfo(val url: String, val hash: String)
