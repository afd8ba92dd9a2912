/*
 * Orders items by their IPTVSeason number, ascending, using compareValues.
 */
package com.example.network

import com.example.model.IPTVSeason

internal class SeasonNumberComparator<T>: Comparator<T> { override fun compare(a: T, b: T): Int = compareValues((a as IPTVSeason).number, (b as IPTVSeason).number) }
