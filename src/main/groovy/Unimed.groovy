/*
 * Sends an XML file as a SOAP request to a URL with HTTP Basic authentication and prints the raw
 * reply. conectar expects the file path, user, password and URL in that order. It builds the
 * credentials before checking that the file exists, makes one blocking call, and prints the body
 * without its XML declaration, returning null in every case.
 */
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class Unimed implements Integracao{

    Object conectar(List args){
        if(args.size() < 4)
            return println("\n                       São necessários quatro argumentos para execução:\n                       1 - O caminho do arquivo com a mensagem\n                       2 - Usuário de autenticação\n                       3 - Senha de autenticação\n                       4 - URL\n                   ")
            
        OkHttpClient client = new OkHttpClient().newBuilder()
        .build()

        MediaType mediaType = MediaType.parse("text/xml")

        File file = new File(args.get(0))
        // Basic credentials are user:password in Base64. For example, user a and password b give
        // a:b, which encodes to YTpi.
        String token = Base64.encoder.encodeToString("${args.get(1)}:${args.get(2)}".bytes)

        if(!file.exists())
            return println("Erro 500: O arquivo ${file.absolutePath} não existe")

        RequestBody body = RequestBody.create(file, mediaType)

        Request request = new Request.Builder()
        .url(args.get(3))
        .method("POST", body)
        .addHeader("Content-Type", "text/xml")
        .addHeader("SOAPAction", "http://integracao-res.unimed.com.br/schemas/servico/envio/resultado-exame/padrao-unimed/RegistroResultadoExamePadrao/RegistroResultadoExameOperation")
        .addHeader("Authorization", "Basic ${token}")
        .build()

        Response response = null

        try{
            response = client.newCall(request).execute()
        }catch(IOException e){
            return println("Erro 500: ${e.message}")
        }

        // Only a declaration written with single quotes is removed, and the reply is printed
        // whatever its HTTP status.
        def xmlString = new String(response.body().bytes()).replace("<?xml version='1.0' encoding='UTF-8'?>","")
        return println(xmlString)
    }

}
