/**
 * Takes the first command-line argument as the integration type, asks the factory for a matching
 * integration, prints a notice and stops if none exists, and otherwise passes the remaining
 * arguments to its conectar method.
 */
class Main {
    static void main (String [] args){
        def params = args.toList()
        def tipoIntegracao = TipoIntegracao.tipoIntegracaoDeValor(params ? params.remove(0) : null)
        Integracao integracao = IntegracaoFactory.instance.criarIntegracao(tipoIntegracao)
        
        if(!integracao){
            println ("O tipo de integração: ${tipoIntegracao} não está mapeado e a integração não foi iniciada.")
            return  
        }

        integracao.conectar(params)
    }    
}
