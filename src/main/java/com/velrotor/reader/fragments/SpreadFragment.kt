/*
 * Contract for fragments that expose a spread index.
 */
package com.velrotor.reader.fragments

interface SpreadFragment {

    val spreadIndex: Int

    companion object

}
