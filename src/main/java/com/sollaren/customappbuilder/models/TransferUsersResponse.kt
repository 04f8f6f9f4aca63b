/*
 * Response body read as a bare JSON array of TransferUser entries.
 */
package com.sollaren.customappbuilder.models

class TransferUsersResponse : ArrayList<TransferUser>()
