package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's CommandSyntaxException: a refused command line and why. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
