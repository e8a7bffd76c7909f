package com.example.mynetwork.network

class ThenByComparator<T>(private val first: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val r = first.compare(a, b)
        if (r != 0) return r
        return compareValues(
            ((a as Map<String, Any>)["name"] as String).lowercase(),
            ((b as Map<String, Any>)["name"] as String).lowercase()
        )
    }
}
