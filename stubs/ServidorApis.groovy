/*
 * Stand-in server for the remote HTTP APIs that the integrations talk to (the services behind
 * Prevent, Unimed, UnimedCampinas, Hapvida, HapvidaV2 and InterIA), which cannot be had here.
 * It listens on 127.0.0.1 at the port given as its argument:
 * - POST /token with a form holding client_id and client_secret, or chave_acesso, returns a new
 *   random access token, which it remembers; any other form gets 401.
 * - POST to any other path needs a bearer token issued here, Basic credentials or an x-api-key;
 *   the body is stored under that path and sent back with its own content type.
 * - GET a path returns the last body stored there, or 404.
 * Start: java -cp target/<jar> groovy.ui.GroovyMain stubs/ServidorApis.groovy <porta>
 */
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.util.concurrent.ConcurrentHashMap

def tokens = ConcurrentHashMap.newKeySet()
def corpos = new ConcurrentHashMap<String, List>()

def responder = { HttpExchange troca, int status, String tipo, byte[] corpo ->
    troca.responseHeaders.set('Content-Type', tipo)
    troca.sendResponseHeaders(status, corpo.length ?: -1)
    troca.responseBody.withStream { it.write(corpo) }
}
def erro = { HttpExchange troca, int status, String mensagem ->
    responder(troca, status, 'application/json', "{\"error\": \"${mensagem}\"}".getBytes('UTF-8'))
}

def porta = args ? args[0] as int : 8080
def servidor = HttpServer.create(new InetSocketAddress('127.0.0.1', porta), 0)
servidor.createContext('/') { HttpExchange troca ->
    try {
        def caminho = troca.requestURI.path
        byte[] corpo = troca.requestBody.bytes
        if (troca.requestMethod == 'GET') {
            def guardado = corpos[caminho]
            guardado ? responder(troca, 200, guardado[0], guardado[1]) : erro(troca, 404, "nada em ${caminho}")
        } else if (caminho == '/token') {
            def form = new String(corpo, 'UTF-8').split('&').collectEntries {
                def (nome, valor) = it.split('=', 2) + ['']
                [(URLDecoder.decode(nome, 'UTF-8')): URLDecoder.decode(valor, 'UTF-8')]
            }
            if ((form.client_id && form.client_secret) || form.chave_acesso) {
                def token = UUID.randomUUID().toString()
                tokens << token
                responder(troca, 200, 'application/json', "{\"access_token\": \"${token}\"}".getBytes('UTF-8'))
            } else {
                erro(troca, 401, 'invalid_client')
            }
        } else {
            def autorizacao = troca.requestHeaders.getFirst('Authorization') ?: ''
            def autorizado = (autorizacao.startsWith('Bearer ') && autorizacao.substring(7) in tokens) ||
                    autorizacao.startsWith('Basic ') || troca.requestHeaders.getFirst('x-api-key')
            if (autorizado) {
                def tipo = troca.requestHeaders.getFirst('Content-Type') ?: 'application/octet-stream'
                corpos[caminho] = [tipo, corpo]
                responder(troca, 200, tipo, corpo)
            } else {
                erro(troca, 401, 'unauthorized')
            }
        }
    } finally {
        troca.close()
    }
}
servidor.start()
println "Servidor ouvindo em http://127.0.0.1:${porta}"
