/**
 * Contract for integrations: conectar takes a positional argument list and runs one exchange.
 */
interface Integracao {

    def conectar(List args)

}
