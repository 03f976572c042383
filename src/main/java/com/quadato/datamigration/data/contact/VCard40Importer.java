package com.quadato.datamigration.data.contact;

import vcard.BaseVCardImporter;
import vcard.VCardConfig;

/**
 * Imports a vCard file whose cards are version 4.0 unless they say otherwise.
 */
public class VCard40Importer extends BaseVCardImporter {

    public VCard40Importer(String filePath) {
        super(filePath, VCardConfig.VERSION_40);
    }
}
