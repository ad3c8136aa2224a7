/*
 * Maps a TipoIntegracao value to a new instance of the matching Integracao implementation,
 * building a fresh object on every call.
 */

@Singleton
class IntegracaoFactory {

    static Integracao criarIntegracao(TipoIntegracao tipoIntegracao) {
        switch (tipoIntegracao) {
            case TipoIntegracao.PREVENT: return new Prevent()
            case TipoIntegracao.UNIMED: return new Unimed()
            case TipoIntegracao.UNIMED_CAMPINAS: return new UnimedCampinas()
            case TipoIntegracao.HAPVIDA: return new Hapvida()
            case TipoIntegracao.HAPVIDAV2: return new HapvidaV2()
            case TipoIntegracao.INTER_IA: return new InterIA()
        }
        // A value with no case, including null, falls through to this null result.
        null
    }

}
