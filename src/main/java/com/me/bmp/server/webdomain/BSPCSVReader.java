/*
 * Wraps the opencsv reader so callers can see when input runs out: readNext clears the public
 * hasNext flag once the parent returns null, and readLines collects rows in batches until that
 * flag drops or the limit is met.
 */
package com.me.bmp.server.webdomain;

import au.com.bytecode.opencsv.CSVReader;

import com.me.bmp.server.api.common.APIException;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class BSPCSVReader extends CSVReader {
    public boolean hasNext = true;
    public BSPCSVReader(Reader reader) {
        super(reader);
    }
    public List readLines(int limit) throws IOException, APIException {
        ArrayList lines = new ArrayList();
        int counter = 0;
        // A limit of zero or less returns an empty list without reading.
        while (hasNext && counter < limit) {
            String [] row = readNext();
            if (row != null) {
                lines.add(row);
                counter +=1;
            }
        }
        return lines;
    }
    @Override
    public String[] readNext() throws IOException, APIException {
        String[] readNext = super.readNext();
        if (readNext == null) {
            hasNext = false;
        }
        return readNext;
    }
}
