/*
 * Fetches a JSON document from the URL in the first argument, re-decodes its text, converts the
 * parsed object to XML with org.json and prints the XML to standard output.
 */
import org.json.JSONObject
import org.json.XML

class Hapvida implements Integracao {

    @Override
    def conectar(List args) {
        if (args.size() < 1) { println("""\nSão necessários três argumentos para execução:\n1 - URL"""); return null }

        def charsetin  = 'windows-1252'
        def charsetout = 'utf-8'

        def url = args.get(0)
        if (!url.contains('http')) {
            url = "https://$url"
        }
        def conn   = url.toURL()
        // the response text is re-encoded as windows-1252 bytes and decoded as utf-8
        def json = new JSONObject(new String(conn.text.getBytes(charsetin), charsetout))

        json ? println(XML.toString(json)) : println( "Erro 500: Sem retorno" )
    }
}
