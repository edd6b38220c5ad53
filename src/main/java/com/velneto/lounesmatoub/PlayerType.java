package com.velneto.lounesmatoub;

/** How the screen plays its tracks; this app only streams them through AudioService. */
public enum PlayerType {
    STREAM
}
