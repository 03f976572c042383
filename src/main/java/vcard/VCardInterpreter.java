package vcard;

/**
 * Receives the cards a VCardParser reads. A card is reported only once it has been read whole and
 * well formed: started, each property, ended.
 */
public interface VCardInterpreter {
    void onEntryStarted();

    void onPropertyCreated(VCardProperty property);

    void onEntryEnded();
}
