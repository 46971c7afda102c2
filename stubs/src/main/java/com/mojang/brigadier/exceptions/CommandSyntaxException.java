// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException: a command line could not be parsed or run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
