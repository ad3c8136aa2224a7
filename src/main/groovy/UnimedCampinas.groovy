/*
 * Posts a JSON message file to a main URL with a bearer token fetched first from an authorization
 * URL, then prints the reply. conectar checks its four arguments, builds the main request and
 * calls auth while building the Authorization header, so the token request runs before the main
 * call. auth posts a form-encoded password grant carrying the access key and reads access_token
 * from the JSON reply.
 */
import java.io.File
import java.io.IOException

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONObject

class UnimedCampinas implements Integracao {
    @Override
    def conectar(List args) {
        // Any argument count other than four prints the usage text and returns null before any
        // network call.
        if (args.size() != 4) {
            println """
                       São necessários quatro argumentos para execução:
                       1 - O caminho do arquivo com a mensagem
                       2 - Chave Acesso
                       3 - URL Authorization
                       4 - URL Principal
                   """
            return null
        }

        String chaveAcesso = args.get(1)
        File file = new File(args.get(0))

        OkHttpClient client = new OkHttpClient().newBuilder().build()
        MediaType mediaType = MediaType.parse("application/json")
        RequestBody body = RequestBody.create(file, mediaType)
        // auth runs here, during header building, so its failures propagate out of conectar rather
        // than reaching the catch below.
        Request request = new Request.Builder()
                .url(args.get(3))
                .method("POST", body)
                .addHeader("Authorization", "Bearer ${auth(chaveAcesso, args.get(2))}")
                .addHeader("Content-Type", "application/json")
                .build()

        Response response = null
        try {
            response = client.newCall(request).execute()
        } catch (IOException e) {
            // Only an IOException from the main call is caught; it is printed and null is
            // returned.
            println("Erro 500: ${e.message}")
            return null
        }
        // The body is printed as text whatever its content, and conectar ends with println's null
        // result.
        def xmlString = response.body().string()
        println(xmlString)
    }

    // Requests an access token from the authorization URL using the access key
    private String auth(chave_acesso, url) {
        OkHttpClient authClient = new OkHttpClient().newBuilder().build()
        MediaType authMediaType = MediaType.parse("application/x-www-form-urlencoded")
        RequestBody authBody = RequestBody.create(authMediaType, "grant_type=password&sistema=API_PORTALNAVEGAR&servico=API_PORTAL_NAVEGAR&chave_acesso=${URLEncoder.encode(chave_acesso, 'UTF-8')}&escopo=API")
        Request authRequest = new Request.Builder()
                .url(url)
                .method("POST", authBody)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .build()

        Response authResponse = authClient.newCall(authRequest).execute()

        String jsonString = authResponse.body.string()

        // An empty reply body aborts here; a non-empty body that is not JSON fails in the
        // JSONObject constructor instead.
        if (!jsonString) {
            throw new Exception("A autenticação com a unimed falhou")
        }

        def jsonObj = new JSONObject(jsonString)
        return jsonObj.access_token
    }
}
