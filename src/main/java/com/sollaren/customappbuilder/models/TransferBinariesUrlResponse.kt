/*
 * Response body deserialized directly as a JSON array of response items.
 */
package com.sollaren.customappbuilder.models

import java.util.ArrayList

class TransferBinariesUrlResponse : ArrayList<TransferBinariesUrlResponseItem>()
