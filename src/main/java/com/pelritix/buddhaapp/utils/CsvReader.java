package com.pelritix.buddhaapp.utils;

import java.io.Reader;

/**
 * The CSV reader of ActivityPlaylist.loadCSV: javacsv's reader, opened on a Reader.
 */
public class CsvReader extends com.csvreader.CsvReader {

    public CsvReader(Reader reader) {
        super(reader);
    }
}
