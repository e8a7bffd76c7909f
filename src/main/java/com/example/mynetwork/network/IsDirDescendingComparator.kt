package com.example.mynetwork.network

class IsDirDescendingComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aDir = (a as Map<String, Any>)["is_dir"] as Boolean
        val bDir = (b as Map<String, Any>)["is_dir"] as Boolean
        return compareValues(bDir, aDir)
    }
}
