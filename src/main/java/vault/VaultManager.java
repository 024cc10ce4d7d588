package vault;

/**
 * The private documents vault. Its screens create one before exporting or moving documents.
 */
public class VaultManager {
}
