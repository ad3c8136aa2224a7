/*
 * Posts a JSON file to a URL with an API key header and prints the server's reply, converted to
 * XML where it is JSON. conectar takes the file path, key and URL in that order, checks them,
 * sends one blocking request, and then sorts the body text into one of these cases: empty, an
 * empty array, a JSON array or object, or anything else, which is treated as markup. Every outcome
 * is printed rather than returned, so the caller always gets null.
 */
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import groovy.xml.XmlParser

import org.json.JSONArray
import org.json.JSONObject
import org.json.XML

class Prevent implements Integracao{
	@Override
    Object conectar(List args){
        // Arguments beyond the third are ignored. With fewer than three, usage is printed and null
        // is returned, because println yields nothing.
        if(args.size() < 3)
            return println("\nSão necessários três argumentos para execução:\n1 - O caminho do arquivo com a mensagem\n2 - TOKEN de acesso\n3 - URL\n                   ")

        File file = new File (args.get(0))
        if(!file.exists())
            return println("Erro 500: O arquivo ${file.absolutePath} não existe")

        // All four timeouts are ten hours, so a slow server keeps the call waiting instead of
        // making it fail quickly.
        OkHttpClient client = new OkHttpClient().newBuilder()
        .connectTimeout(10, TimeUnit.HOURS)
        .writeTimeout(10, TimeUnit.HOURS)
        .readTimeout(10, TimeUnit.HOURS)
        .callTimeout(10, TimeUnit.HOURS)
        .build()
    
        MediaType mediaType = MediaType.parse("application/json")
        // The file's bytes are sent as the body unchanged, and nothing checks that they hold JSON.
        RequestBody body = RequestBody.create(mediaType, file)

        Request request = new Request.Builder()
        .url(args.get(2))
        .method("POST", body)
        .addHeader("Content-Type", "application/json")
        .addHeader("x-api-key",args.get(1))
        .build()
        
        Response response = null
        
        try{
            response = client.newCall(request).execute()
        }catch(IOException e){
            return println("Erro 500: Falha na conexão. \n ${e.message}")
        }

        if(!response)
            return println("Erro 500: Sem mensagem de retorno do servidor.")

        def jsonString = null
        try{
            jsonString = new String(response.body().bytes())
            def json = null
            // Stripping the declaration first lets the bracket checks below see the real first
            // character. For example, a declaration followed by [] becomes [] and gets the
            // no-order message.
            jsonString = jsonString.replace('<?xml version="1.0" encoding="UTF-8"?>', "")

            if(!jsonString)
                return println("Erro 500: Sem mensagem de retorno do servidor")

            if(jsonString.equals("[]"))
                return println("Erro 500: Não há pedido para essa matrícula nesse momento.")

            // The first character chooses the parser: a leading [ gives a JSONArray and a leading
            // { gives a JSONObject.
            if(jsonString?.startsWith("["))
                json = new JSONArray (jsonString)
            else if(jsonString?.startsWith("{"))
                json = new JSONObject (jsonString)
            else{
                try{
                    // Any other body is parsed as markup, with horizontal-rule tags removed first
                    // so an HTML error page can be read as XML. The text of its body element is
                    // printed, and if parsing fails the raw text is printed instead.
                    def retorno = new XmlParser().parseText(jsonString.replace('<hr>','').replace('<HR size="1" noshade="noshade">',''))
                    if(retorno)
                        println(retorno.body.text())
                } catch(Exception e){
                    println("Erro 500: " + jsonString)
                }

                return null
            }

            if(json){
                // The org.json library turns the parsed JSON into an XML string, which is then
                // printed.
                String xml = XML.toString(json)
                if(xml)
                    return println(xml)

                return println("Erro 500: Retornou um dado vazio da prevent")
            }

        }catch(Exception e){
            // Any failure while reading or converting the body prints its message along with
            // whatever raw text had been received.
            return print("Um erro não mapeado ocorreu:  ${e.message}\n               ----------------------------Retorno---------------------\n                ${jsonString}\n               ----------------------------Fim Retorno-----------------\n            ")
        }

        return null
    }
}
