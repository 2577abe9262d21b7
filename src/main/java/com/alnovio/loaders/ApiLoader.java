package com.alnovio.loaders;

/**
 * Adds nothing; inherits parsing and listener handling from DataLoader.
 */
public class ApiLoader extends DataLoader {
}
