/*
 * Wraps one already obtained AccessToken as a TokenCredential. Azure SDK clients built with it
 * receive that fixed token for every request, whatever scopes the request context asks for.
 */
package com.renritor.net.auth.azure;

import com.azure.core.credential.AccessToken;
import com.azure.core.credential.TokenCredential;
import com.azure.core.credential.TokenRequestContext;

import reactor.core.publisher.Mono;

public class AzureFederatedTokenCredential implements TokenCredential {

    private final AccessToken token;

    public AzureFederatedTokenCredential(AccessToken token) {
        this.token = token;
    }

    @Override
    public Mono<AccessToken> getToken(TokenRequestContext request) {
        return Mono.just(token);
    }
}
