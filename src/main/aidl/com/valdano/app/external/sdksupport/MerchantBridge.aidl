package com.valdano.app.external.sdksupport;

interface MerchantBridge {
    String request(String apiName, String constraints, String packageName);
}
