/*
 * The integration types that Main accepts as its first argument; IntegracaoFactory maps each one
 * to its Integracao.
 */
enum TipoIntegracao {
    PREVENT, UNIMED, UNIMED_CAMPINAS, HAPVIDA, HAPVIDAV2, INTER_IA

    // The value whose name matches the text, case ignored; null for any other text.
    static TipoIntegracao tipoIntegracaoDeValor(String valor) {
        values().find { it.name().equalsIgnoreCase(valor) }
    }
}
