/*
 * Posts a JSON body read from a file to a URL, using a bearer token supplied by the caller, and
 * prints the server reply. conectar checks and unpacks the arguments. enviarMensagem then builds
 * an OkHttp client, sends the POST and prints the response body.
 */
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.util.concurrent.TimeUnit

class InterIA implements Integracao {

    @Override
    def conectar(List args) {

        // Arguments are 0 URL, 1 token, 2 path to the body file; fewer than three prints usage and
        // returns null.
        if (args.size() < 3) { println("""
                       São necessários três argumentos para execução:
                       1 - URL
                       2 - Token
                       3 - Body                      
                   """); return null }

        def access_token = args.get(1).toString()
        def file = new File(args.get(2)?.toString())
        def body = file?.text
        // An empty file gives an empty string, which is false in Groovy, so no request is made.
        if (!body) {
            return null
        }

        def url = args.get(0)?.toString()
        enviarMensagem(url, access_token, body)
    }

    def enviarMensagem(String url, String token, String bodyString) {

        // Every timeout is ten hours, so a slow server keeps the call waiting instead of failing
        // quickly.
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(10, TimeUnit.HOURS)
                .writeTimeout(10, TimeUnit.HOURS)
                .readTimeout(10, TimeUnit.HOURS)
                .callTimeout(10, TimeUnit.HOURS)
                .build()
        MediaType mediaType = MediaType.parse("application/json")
        RequestBody body = RequestBody.create(mediaType, bodyString)
        Request request = new Request.Builder()
                .url(url)
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer $token")
                .build()
        Response response = null
        try {
            // Network errors are printed and turned into null; any HTTP status, including error
            // codes, reaches the print below.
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
