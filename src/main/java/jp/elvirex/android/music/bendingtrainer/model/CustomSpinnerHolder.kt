/*
 * Two strings, name and selectedName, compared by value as a data class.
 */
package jp.elvirex.android.music.bendingtrainer.model

data class CustomSpinnerHolder(
    val name: String,
    val selectedName: String)
