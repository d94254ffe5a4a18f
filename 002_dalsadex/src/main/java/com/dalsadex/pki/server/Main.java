package com.dalsadex.pki.server;

import java.io.IOException;
import java.net.URI;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.servlet.GrizzlyWebContainerFactory;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

/**
 * Starts the local signing service: Resource in a servlet container on the loopback address,
 * at the port given as the first argument (8181 by default).
 */
public class Main {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8181;
        start(port);
        System.out.println("Signing service ready at http://127.0.0.1:" + port + "/signservice");
        Thread.currentThread().join();
    }

    public static HttpServer start(int port) throws IOException {
        ResourceConfig config = new ResourceConfig(Resource.class, CrossOriginFilter.class);
        return GrizzlyWebContainerFactory.create(URI.create("http://127.0.0.1:" + port + "/"), new ServletContainer(config), null, null);
    }

    /**
     * Lets the calling page, served from its own origin, read the answer; preflight included.
     */
    public static class CrossOriginFilter implements ContainerResponseFilter {
        public void filter(ContainerRequestContext request, ContainerResponseContext response) {
            response.getHeaders().putSingle("Access-Control-Allow-Origin", "*");
            response.getHeaders().putSingle("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
            response.getHeaders().putSingle("Access-Control-Allow-Headers", "Content-Type");
        }
    }
}
