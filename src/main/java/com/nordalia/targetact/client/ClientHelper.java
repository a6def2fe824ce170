package com.nordalia.targetact.client;

class ClientHelper {
}
