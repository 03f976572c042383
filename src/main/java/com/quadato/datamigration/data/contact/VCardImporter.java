package com.quadato.datamigration.data.contact;

import vcard.BaseVCardImporter;
import vcard.VCardConfig;

/**
 * Imports a vCard file whose cards are version 3.0 unless they say otherwise.
 */
public class VCardImporter extends BaseVCardImporter {

    public VCardImporter(String filePath) {
        super(filePath, VCardConfig.VERSION_30);
    }
}
