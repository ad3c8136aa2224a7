/*
 * Runs Main.main and ValidarPDF.main end to end as a user would, capturing everything they print
 * and comparing it with the expected text. A MockWebServer answers HTTP requests from responses
 * queued beforehand, so each test queues its replies first. It then calls main and reads the
 * received requests back in arrival order to check bodies and headers. Message and PDF files are
 * written into a per-test temporary folder, and the server is shut down after every test.
 */
import br.com.welrelin.ValidarPDF
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import static org.junit.jupiter.api.Assertions.*

class IntegracoesTest {

    @TempDir
    File pasta

    MockWebServer servidor = new MockWebServer()

    @AfterEach
    void parar() { servidor.shutdown() }

    // Swaps System.out for a UTF-8 buffer while acao runs and restores it in finally, so output is
    // captured and the real stream comes back even when acao throws.
    static String saida(Closure acao) {
        def original = System.out
        def buffer = new ByteArrayOutputStream()
        System.out = new PrintStream(buffer, true, 'UTF-8')
        try { acao() } finally { System.out = original }
        buffer.toString('UTF-8')
    }

    // Every argument goes through toString, so File arguments reach Main as their paths and URLs
    // as plain strings.
    static String main(Object... args) { saida { Main.main(args*.toString() as String[]) } }

    // Always writes the same file name, so a second call within one test overwrites the first
    // message.
    File arquivo(String texto) {
        def file = new File(pasta, 'mensagem.txt')
        file.text = texto
        file
    }

    String url(String caminho) { servidor.url(caminho).toString() }

    // Responses are served first in, first out, one per incoming request, so the queue order must
    // match the order in which the integration calls the server.
    void responder(String corpo, int status = 200) {
        servidor.enqueue(new MockResponse().setResponseCode(status).setBody(corpo))
    }

    @Test
    void tipoNaoMapeadoNaoIniciaNada() {
        // The printed type is null because tipoIntegracaoDeValor returns null for any text that is
        // not an enum name, such as XPTO.
        assertEquals('O tipo de integração: null não está mapeado e a integração não foi iniciada.',
                main('XPTO').trim())
    }

    @Test
    void preventEnviaArquivoComChaveEImprimeJsonComoXml() {
        // The reply is JSON preceded by an XML declaration; the check on the printed text expects
        // the declaration dropped and the JSON turned into elements.
        responder('<?xml version="1.0" encoding="UTF-8"?>{"pedido":{"numero":"7"}}')
        def impresso = main('prevent', arquivo('{"matricula":"1"}'), 'chave', url('/prevent'))
        def pedido = servidor.takeRequest()
        assertEquals('{"matricula":"1"}', pedido.body.readUtf8())
        assertEquals('chave', pedido.getHeader('x-api-key'))
        assertEquals('<pedido><numero>7</numero></pedido>', impresso.trim())
    }

    @Test
    void unimedEnviaSoapComBasicEImprimeResposta() {
        responder("<?xml version='1.0' encoding='UTF-8'?><resposta>ok</resposta>")
        def impresso = main('UNIMED', arquivo('<envelope/>'), 'a', 'b', url('/unimed'))
        def pedido = servidor.takeRequest()
        assertEquals('<envelope/>', pedido.body.readUtf8())
        // The Basic header is expected to be built from the two credential arguments a and b.
        assertEquals('Basic YTpi', pedido.getHeader('Authorization'))
        assertTrue(pedido.getHeader('SOAPAction').endsWith('/RegistroResultadoExameOperation'))
        assertEquals('<resposta>ok</resposta>', impresso.trim())
    }

    // The token request carries the credentials; the send that follows carries its token and the file.
    def envioComToken(String credencial, String token, String corpo) {
        // takeRequest blocks until a request arrives, so the first call is the token request and
        // the second the send that follows it.
        assertTrue(servidor.takeRequest().body.readUtf8().contains(credencial))
        def envio = servidor.takeRequest()
        assertEquals("Bearer ${token}".toString(), envio.getHeader('Authorization'))
        assertEquals(corpo, envio.body.readUtf8())
        envio
    }

    @Test
    void unimedCampinasUsaTokenDaAutorizacao() {
        responder('{"access_token":"tk1"}')
        responder('{"recebido":true}')
        def impresso = main('UNIMED_CAMPINAS', arquivo('{"exame":"1"}'), 'chave9', url('/token'), url('/envio'))
        envioComToken('chave_acesso=chave9', 'tk1', '{"exame":"1"}')
        assertEquals('{"recebido":true}', impresso.trim())
    }

    @Test
    void hapvidaLeJsonEImprimeXml() {
        responder('{"laudo":{"id":"3"}}')
        assertEquals('<laudo><id>3</id></laudo>', main('HAPVIDA', url('/laudo')).trim())
    }

    @Test
    void hapvidaV2EnviaLaudoComTokenEChaveDeAssinatura() {
        responder('{"access_token":"tk2"}')
        responder('{"status":"ok"}')
        def impresso = main('HAPVIDAV2', 'cli', 's+g&1', 'sub', url('/token'), url('/laudo'), arquivo('{"laudo":1}'))
        // The client secret is expected percent-encoded in the token form, so its + and & cannot
        // split the form fields, and the scope is built from the client id.
        def envio = envioComToken('client_id=cli&scope=api://cli/.default&client_secret=s%2Bg%261', 'tk2', '{"laudo":1}')
        assertEquals('sub', envio.getHeader('Ocp-Apim-Subscription-Key'))
        assertEquals('{"status":"ok"}', impresso.trim())
    }

    @Test
    void interIAEnviaMensagemComToken() {
        responder('{"resposta":"oi"}')
        def impresso = main('INTER_IA', url('/ia'), 'tk3', arquivo('{"pergunta":"?"}'))
        def envio = servidor.takeRequest()
        assertEquals('Bearer tk3', envio.getHeader('Authorization'))
        assertEquals('{"pergunta":"?"}', envio.body.readUtf8())
        assertEquals('{"resposta":"oi"}', impresso.trim())
    }

    @Test
    void poucosArgumentosMostramUso() {
        // With only the type given, every integration must print its usage text; the final count
        // shows none of them contacted the server.
        ['PREVENT', 'UNIMED', 'UNIMED_CAMPINAS', 'HAPVIDA', 'HAPVIDAV2', 'INTER_IA'].each {
            assertTrue(main(it).contains('argumentos para execução'), it)
        }
        // ValidarPDF gets two arguments instead of three and must refuse with its parameter
        // message.
        assertTrue(saida { ValidarPDF.main(['a', 'b'] as String[]) }.startsWith('Deve ser repassado 3 parâmetros'))
        assertEquals(0, servidor.requestCount)
    }

    @Test
    void arquivoDeMensagemAusente() {
        def ausente = new File(pasta, 'ausente.json')
        def esperado = "Erro 500: O arquivo ${ausente.absolutePath} não existe".toString()
        // A missing message file gives the same error for both types, and no request is sent.
        assertEquals(esperado, main('PREVENT', ausente, 'chave', url('/p')).trim())
        assertEquals(esperado, main('UNIMED', ausente, 'a', 'b', url('/u')).trim())
        assertEquals(0, servidor.requestCount)
    }

    @Test
    void preventRespostasSemPedidoOuHtml() {
        // The three queued replies are consumed by the three runs below in order: an empty array,
        // an HTML page and plain text.
        responder('[]')
        responder('<html><body>Servico fora<hr></body></html>')
        responder('falha simples')
        def mensagem = arquivo('{}')
        assertEquals('Erro 500: Não há pedido para essa matrícula nesse momento.', main('PREVENT', mensagem, 'k', url('/p')).trim())
        // For HTML only the page text is printed, without tags and without the error prefix.
        assertEquals('Servico fora', main('PREVENT', mensagem, 'k', url('/p')).trim())
        assertEquals('Erro 500: falha simples', main('PREVENT', mensagem, 'k', url('/p')).trim())
    }

    @Test
    void hapvidaV2TokenRecusadoNaoEnvia() {
        // A 401 from the token endpoint must end the run with the server's body printed; the count
        // of one proves the send never happened.
        responder('{"error":"invalid_client"}', 401)
        def impresso = main('HAPVIDAV2', 'cli', 'errado', 'sub', url('/token'), url('/laudo'), arquivo('{"laudo":1}'))
        assertEquals('{"error":"invalid_client"}', impresso.trim())
        assertEquals(1, servidor.requestCount)
    }

    // Writes one page with the text in Helvetica at 50, 700; when encriptado, it sets an owner
    // password and an empty user password and forbids content extraction.
    File pdf(String texto, boolean encriptado = false) {
        def file = new File(pasta, 'exame.pdf')
        def documento = new PDDocument()
        def pagina = new PDPage()
        documento.addPage(pagina)
        new PDPageContentStream(documento, pagina).withCloseable {
            it.beginText(); it.setFont(PDType1Font.HELVETICA, 12); it.newLineAtOffset(50, 700)
            it.showText(texto); it.endText()
        }
        if (encriptado) {
            def permissao = new AccessPermission()
            permissao.canExtractContent = false
            documento.protect(new StandardProtectionPolicy('dono', '', permissao))
        }
        documento.save(file)
        documento.close()
        file
    }

    // The name is given form-encoded, with spaces as + and accented letters percent-encoded, and
    // must match the text in the PDF.
    static String validar(File pdf, String numero, String nome) {
        saida { ValidarPDF.main([pdf.path, numero, nome] as String[]) }.trim()
    }

    @Test
    void validarPdfComNumeroENome() {
        assertEquals('Sucesso 200: Ok', validar(pdf('Exame 4521 Paciente Maria Silva'), '4521', 'Maria+Silva'))
        assertEquals('Sucesso 200: Ok', validar(pdf('Exame 4521 Paciente José Conceição'), '4521', 'Jos%C3%A9+Concei%C3%A7%C3%A3o'))
    }

    @Test
    void validarPdfInconsistente() {
        def exame = pdf('Exame 4521 Paciente Maria Silva')
        assertEquals('Erro 500:O nome do paciente informado (Joana Souza) está inconsistente com o PDF do exame.',
                validar(exame, '4521', 'Joana+Souza'))
        assertEquals('Erro 500:O número do exame 9999 está inconsistente com o PDF do exame.',
                validar(exame, '9999', 'Maria+Silva'))
        // For the encrypted file the expected output is an encryption notice followed by a number
        // mismatch, because the text cannot be read.
        assertEquals('O arquivo PDF do exame 4521 está encriptado.\nErro 500:O número do exame 4521 está inconsistente com o PDF do exame.',
                validar(pdf('Exame 4521 Paciente Maria Silva', true), '4521', 'Maria+Silva'))
    }
}
