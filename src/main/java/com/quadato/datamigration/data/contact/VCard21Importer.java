package com.quadato.datamigration.data.contact;

import vcard.BaseVCardImporter;
import vcard.VCardConfig;

/**
 * Imports a vCard file whose cards are version 2.1 unless they say otherwise.
 */
public class VCard21Importer extends BaseVCardImporter {

    public VCard21Importer(String filePath) {
        super(filePath, VCardConfig.VERSION_21);
    }
}
