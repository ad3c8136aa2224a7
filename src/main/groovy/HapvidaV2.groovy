/*
 * Sends a report to an HTTP API that needs both an OAuth client-credentials token and an
 * Ocp-Apim-Subscription-Key header. conectar first calls auth to trade the client id and secret
 * for an access token. It then reads the JSON body from a file path and hands the key, URL, token
 * and body to enviarLaudo. enviarLaudo posts the body and prints the server reply. Failures are
 * mostly reported by printing a message and returning null.
 */
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

class HapvidaV2 implements Integracao {

    @Override
    def conectar(List args) {

        // Arguments are positional: 0 client id, 1 client secret, 2 subscription key, 3 token URL,
        // 4 report URL, 5 path to the body file; fewer than six prints usage and returns null.
        if (args.size() < 6) { println("""
                       São necessários quatro argumentos para execução:
                       1 - Identificador do cliente - client_id
                       2 - Chave secreta do cliente - client_secret
                       3 - Ocp-Apim-Subscription-Key
                       4 - URLAuth
                       5 - URLLaudo 
                       6 - Body                      
                   """); return null }

        def access_token = null

        // auth throws with the raw reply text on a non-200 status; conectar prints that text and
        // skips the send.
        try {
            access_token = auth(args)
        } catch (Exception e) {
            println e.message; return null
        }
        // auth has already printed why it returned null; nothing is sent without a token.
        if (!access_token) {
            return null
        }

        def file = new File(args.get(5)?.toString())
        def body = file?.text
        // An empty file gives an empty string, which Groovy treats as false, so nothing is sent.
        if (!body) {
            return null
        }

        def url = args.get(4)?.toString()

        def ocpApimSubscriptionKey = args.get(2)?.toString()
        enviarLaudo(ocpApimSubscriptionKey, url, access_token, body)
    }

    private String auth(def args) {

        def clientId = args.get(0)
        def clientSecret = args.get(1)
        def url = args.get(3)?.toString()

        def ocpApimSubscriptionKey = args.get(2)

        OkHttpClient client = new OkHttpClient().newBuilder().build()
        MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded")
        RequestBody body = RequestBody.create(mediaType, "grant_type=client_credentials&client_id=$clientId&scope=api://$clientId/.default&client_secret=${URLEncoder.encode(clientSecret, 'UTF-8')}")
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Ocp-Apim-Subscription-Key", ocpApimSubscriptionKey)
                .build()
        Response response = null
        try {
            response = client.newCall(request).execute()
        } catch (IOException e) {
            println "Erro 500: Falha na autenticação. \n ${e.message}"; return null
        }
        if (!response) {
            println "Erro 500: Sem mensagem de retorno na autenticação."; return null
        }

        // The whole body is read as bytes and decoded with the platform default charset before the
        // status is looked at.
        def jsonString = new String(response.body().bytes())
        if (!jsonString) {
            println "Erro 500: Sem mensagem de retorno da autenticação servidor"; return null
        }
        // Parsing comes before the status check, so a non-JSON reply throws a JSONException, which
        // conectar also catches and prints.
        def json = new JSONObject(jsonString)

        if (response.code() != 200) {
            throw new Exception(jsonString)
        }
        // getString throws if the reply has no access_token field.
        return json.getString("access_token")
    }

    /**
     * Posts the JSON string with the subscription key and a bearer token, then prints the reply
     * body whatever its status code.
     */
    def enviarLaudo(String ocpApimSubscriptionKey, String url, String token, String bodyString) {

        OkHttpClient client = new OkHttpClient().newBuilder()
                .build()
        MediaType mediaType = MediaType.parse("application/json")
        RequestBody body = RequestBody.create(mediaType, bodyString)
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Ocp-Apim-Subscription-Key", ocpApimSubscriptionKey)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
                .build()
        Response response = null
        try {
            response = client.newCall(request).execute()
        } catch (IOException e) {
            println "Erro 500: Falha no envio de laudo. \n ${e.message}"; return null
        }
        if (!response) {
            println "Erro 500: Sem mensagem de retorno no envio de laudo."; return null
        }
        println  response.body().string()
    }
}
