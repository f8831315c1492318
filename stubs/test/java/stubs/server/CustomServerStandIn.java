// Stand-in: the custom store server, on 127.0.0.1. GET /products answers the product list it was
// given; POST /verify checks a {"signedData": ..., "signature": "..."} payload against the Play
// billing key it was given and answers the purchase, or 400 with the reason.
package stubs.server;

import android.com.ideateca.service.store.StoreProduct;
import android.com.ideateca.service.store.StorePurchase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;

import org.json.JSONObject;

public class CustomServerStandIn implements AutoCloseable
{
    private final HttpServer server;

    public CustomServerStandIn(final ArrayList<StoreProduct> products, final PublicKey playKey) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/products", exchange -> {
            try
            {
                answer(exchange, 200, StoreProduct.toJSONArray(products).toString());
            }
            catch (Exception e)
            {
                answer(exchange, 500, String.valueOf(e));
            }
        });
        server.createContext("/verify", exchange -> {
            try
            {
                JSONObject payload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
                JSONObject signedData = payload.getJSONObject("signedData");
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(playKey);
                verifier.update(signedData.toString().getBytes("UTF-8"));
                if (!verifier.verify(Base64.getDecoder().decode(payload.getString("signature"))))
                {
                    answer(exchange, 400, "Signature does not match");
                    return;
                }
                StorePurchase purchase = new StorePurchase();
                purchase.transactionId = signedData.getString("purchaseToken");
                purchase.notificationId = "";
                purchase.purchaseTime = String.valueOf(signedData.getLong("purchaseTime"));
                purchase.purchaseState = StorePurchase.PurchaseState.valueOf(signedData.getInt("purchaseState"));
                purchase.productId = signedData.getString("productId");
                purchase.quantity = 1;
                answer(exchange, 200, StorePurchase.toJSONObject(purchase).toString());
            }
            catch (Exception e)
            {
                answer(exchange, 400, String.valueOf(e));
            }
        });
        server.start();
    }

    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    @Override
    public void close()
    {
        server.stop(0);
    }
}
