/*
 * Orders starred participants before unstarred ones, because compareValues treats false as less
 * than true.
 */
package com.example.mynetwork.network

import com.example.mynetwork.Participant

internal class StarredDescendingComparator : Comparator<Participant> {
    override fun compare(a: Participant, b: Participant): Int =
        compareValues(b.isStarred, a.isStarred)
}
