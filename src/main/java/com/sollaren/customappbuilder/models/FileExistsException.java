package com.sollaren.customappbuilder.models;

/**
 * The file to be sent is already queued.
 */
public class FileExistsException extends Exception {
}
