package rs.valrivik

/** SIM kartica aktivna na ovom uređaju. */
data class SimInfo(
    val id: Int,       // subscription id
    val slot: Int,     // broj slota (od 1)
    val label: String, // ime kartice i operatera, ili "SIM n"
    val number: String // broj telefona ako je dostupan, inače ""
)
