/*
 * Enumerates the app's sections, and each constant carries its user-facing title, mostly in
 * Italian.
 */
package it.oblania.app

enum class AppSection(val title: String) {
    HOME("Home"),
    UTILITIES("Utilità"),
    LEVEL("Livella"),
    COMPASS("Bussola"),
    TORCH("Torcia"),
    CHECKLIST("Checklist"),
    TRAVEL("Viaggio"),
    GEMINI("Guida Guasti"),
    VEHICLE("Il mio camper"),
}
