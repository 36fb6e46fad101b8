/*
 * Translates a terminal's raw result code, together with the operation type and the step the
 * operation has reached, into an OperationResult that carries an SDK code and a localized message.
 * The work runs in two passes over the same two locals. First, an if/else-if chain handles result
 * codes and a few steps that mean the same thing for any operation. Then a switch on the operation
 * type overwrites those values for combinations that belong to one operation. Messages are looked
 * up from string resources through PaymentSdk.getContext() at call time. The class holds no state,
 * so calls can come in any order and repeated calls give the same mapping.
 */
package com.fenlalio.slavesdk;

/**
 * Package-private holder for one static mapping method with no fields. Any change to a code number
 * here changes what callers receive, so the chain and the switch below have to be kept in step
 * with each other.
 */
class TerminalResultMapper {
    /**
     * This method maps the Terminal result code combined with the Operation type and the Operation step and return the corresponding {@link OperationResult}
     * @param operationType Type of operation,
     * @param operationStep Step of operation,
     * @param resultCode The result code which came from Terminal
     * @return {@link OperationResult} which contains additional information about terminal operation.
     */
    public static OperationResult resolveResult(int operationType, int operationStep, int resultCode) {
        // Stays the empty string when neither pass matches, so callers can get a result whose
        // message is blank.
        String message = "";
        // Sentinel for "no mapping". For example, operationType 4 at step 3 with resultCode 22
        // matches nothing in the chain or in the activation case, so the result comes back as code
        // -1 with an empty message.
        int code = -1;
        // First pass. Only the first matching branch runs, and its order matters because
        // result-code tests come before step tests. Here the terminal's -1 becomes code 80 with
        // the something_went_wrong message.
        if (resultCode == -1) {
            message = PaymentSdk.getContext().getString(StringResources.something_went_wrong);
            code = 80;
        } else if (resultCode == 29) {
            message = PaymentSdk.getContext().getString(StringResources.no_update_found);
            code = 6;
        } else if (resultCode == 25) {
            message = PaymentSdk.getContext().getString(StringResources.activation_required);
            code = 10;
        } else if (resultCode == 34) {
            message = PaymentSdk.getContext().getString(StringResources.optional_update_found);
            code = 8;
        } else if (resultCode == 26) {
            message = PaymentSdk.getContext().getString(StringResources.mandatory_update_found);
            code = 7;
        } else if (resultCode == 13) {
            message = PaymentSdk.getContext().getString(StringResources.user_cancel_the_operation);
            code = 2;
        } else if (operationStep == 5 && resultCode == 0) {
            message = PaymentSdk.getContext().getString(StringResources.operation_completed_successfully);
            code = 0;
        } else if (resultCode == 1) {
            message = PaymentSdk.getContext().getString(StringResources.terminal_is_busy);
            code = 4;
        } else if (resultCode == 38) {
            message = PaymentSdk.getContext().getString(StringResources.unsupported_sdk_version);
            code = 5;
        } else if (resultCode == 36) {
            message = PaymentSdk.getContext().getString(StringResources.deactivation_not_completed);
            code = 12;
        } else if (resultCode == 2 || resultCode == 3 || resultCode == 4) {
            message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
            code = 3;
        } else if (resultCode == 15) {
            // Connection loss maps to 79 before any step-based test, so it wins over the
            // display-step codes 74 to 77.
            code = 79;
            message = PaymentSdk.getContext().getString(StringResources.connection_was_lost);
        } else if (resultCode == 47) {
            // Result codes 47 to 51 map to non-contiguous SDK codes (46, 47, 59, 70, 78). Each
            // pair has to be listed explicitly because no offset turns one into the other.
            code = 46;
            message = PaymentSdk.getContext().getString(StringResources.invalid_missing_pan);
        } else if (resultCode == 48) {
            code = 47;
            message = PaymentSdk.getContext().getString(StringResources.invalid_missing_exp_date);
        } else if (resultCode == 49) {
            code = 59;
            message = PaymentSdk.getContext().getString(StringResources.missing_wrong_password);
        } else if (resultCode == 50) {
            code = 70;
            message = PaymentSdk.getContext().getString(StringResources.transaction_type_forbidden);
        } else if (resultCode == 51) {
            code = 78;
            message = PaymentSdk.getContext().getString(StringResources.transaction_type_require_password);
        } else if (operationStep == 11) {
            // Code 74 with present_card_displayed.
            code = 74;
            message = PaymentSdk.getContext().getString(StringResources.present_card_displayed);
        } else if (operationStep == 12) {
            code = 75;
            message = PaymentSdk.getContext().getString(StringResources.select_dcc_displayed);
        } else if (operationStep == 13) {
            code = 76;
            message = PaymentSdk.getContext().getString(StringResources.enter_pin_displayed);
        } else if (operationStep == 14) {
            code = 77;
            message = PaymentSdk.getContext().getString(StringResources.dcc_been_selected);
        } else if (resultCode == 5) {
            message = PaymentSdk.getContext().getString(StringResources.no_card_found);
            code = 24;
        }

        // Second pass. Each case assigns code and message only when its nested step/result test
        // matches; otherwise the first-pass values pass through unchanged. There is no default, so
        // an unlisted operation type keeps the first-pass result.
        switch (operationType) {
            case 4: // activation
                // For activation, step 1 assigns something only for resultCode 0 (code 17). Any
                // other result at step 1 keeps the chain's value.
                if (operationStep == 1) {
                    if (resultCode == 0) {
                        code = 17;
                        message = PaymentSdk.getContext().getString(StringResources.wait_activation_required);
                    }
                } else if (operationStep == 4) {
                    if (resultCode == 0) {
                        code = 11;
                        message = PaymentSdk.getContext().getString(StringResources.activation_processing);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 31;
                        message = PaymentSdk.getContext().getString(StringResources.activation_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 27) {
                        code = 13;
                        message = PaymentSdk.getContext().getString(StringResources.activation_not_required);
                    } else if (resultCode == 28) {
                        code = 14;
                        message = PaymentSdk.getContext().getString(StringResources.activation_completed_unsuccessfully);
                    } else if (resultCode == 35) {
                        code = 15;
                        message = PaymentSdk.getContext().getString(StringResources.wrong_activation_code);
                    }
                }
                // Without this break, an activation result would fall into the deactivation case
                // and be overwritten by its branches for the same step and result.
                break;
            case 5: // deactivation
                // Deactivation mirrors activation but uses its own codes: 18 for waiting, 32 for
                // success and 16 for a wrong code.
                if (operationStep == 1) {
                    if (resultCode == 0) {
                        code = 18;
                        message = PaymentSdk.getContext().getString(StringResources.wait_deactivation_required);
                    }
                } else if (operationStep == 4) {
                    if (resultCode == 0) {
                        code = 11;
                        message = PaymentSdk.getContext().getString(StringResources.deactivation_processing);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 32;
                        message = PaymentSdk.getContext().getString(StringResources.deactivation_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 33) {
                        code = 12;
                        message = PaymentSdk.getContext().getString(StringResources.deactivation_completed_unsuccessfully);
                    } else if (resultCode == 35) {
                        code = 16;
                        message = PaymentSdk.getContext().getString(StringResources.wrong_deactivation_code);
                    }
                }
                break;
            case 6: // update
                // Update step 1 ignores resultCode. Step 1 with resultCode 13 gets code 2 from the
                // chain, and this branch then replaces it with 9 and update_processing. The same
                // happens for -1.
                if (operationStep == 1) {
                    message = PaymentSdk.getContext().getString(StringResources.update_processing);
                    code = 9;
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 33;
                        message = PaymentSdk.getContext().getString(StringResources.update_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 30) {
                        code = 19;
                        message = PaymentSdk.getContext().getString(StringResources.update_completed_unsuccessfully);
                    }
                }
                break;
            case 1: // purchase
                // Purchase step 1 with resultCode 0 gives code 1 and the purchase-specific pending
                // message. Refund uses the same code 1 with its own message.
                if (operationStep == 1) {
                    if (resultCode == 0) {
                        code = 1;
                        message = PaymentSdk.getContext().getString(StringResources.pending_user_interaction_purchase);
                    }
                } else if (operationStep == 2) {
                    if (resultCode == 5) {
                        message = PaymentSdk.getContext().getString(StringResources.no_card_found);
                        code = 24;
                    } else if (resultCode == 6) {
                        message = PaymentSdk.getContext().getString(StringResources.card_not_supported);
                        code = 25;
                    } else if (resultCode == 7) {
                        message = PaymentSdk.getContext().getString(StringResources.card_chip_error);
                        code = 26;
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.operation_not_permitted);
                    }
                } else if (operationStep == 3) {
                    if (resultCode == 0) {
                        code = 11;
                        message = PaymentSdk.getContext().getString(StringResources.processing);
                    } else if (resultCode == 9) {
                        code = 27;
                        message = PaymentSdk.getContext().getString(StringResources.invalid_pin);
                    } else if (resultCode == 10) {
                        code = 28;
                        message = PaymentSdk.getContext().getString(StringResources.maximum_pin_tries_reached);
                    } else if (resultCode == 11) {
                        code = 29;
                        message = PaymentSdk.getContext().getString(StringResources.pin_check_online);
                    }
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.operation_not_permitted);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 34;
                        message = PaymentSdk.getContext().getString(StringResources.purchase_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.operation_not_permitted);
                    } else if (resultCode == 22) {
                        message = PaymentSdk.getContext().getString(StringResources.no_printer_paper);
                        code = 22;
                    }
                }
                break;
            // Refund follows purchase branch for branch. It differs only in the step-1 pending
            // message and in its step-5 success code, 35.
            case 2: // refund
                if (operationStep == 1) {
                    if (resultCode == 0) {
                        code = 1;
                        message = PaymentSdk.getContext().getString(StringResources.pending_user_interaction_refund);
                    }
                } else if (operationStep == 2) {
                    if (resultCode == 5) {
                        message = PaymentSdk.getContext().getString(StringResources.no_card_found);
                        code = 24;
                    } else if (resultCode == 6) {
                        message = PaymentSdk.getContext().getString(StringResources.card_not_supported);
                        code = 25;
                    } else if (resultCode == 7) {
                        message = PaymentSdk.getContext().getString(StringResources.card_chip_error);
                        code = 26;
                    } else if (resultCode == 14) {
                        message = PaymentSdk.getContext().getString(StringResources.operation_not_permitted);
                        code = 3;
                    }
                } else if (operationStep == 3) {
                    if (resultCode == 0) {
                        code = 11;
                        message = PaymentSdk.getContext().getString(StringResources.processing);
                    } else if (resultCode == 9) {
                        code = 27;
                        message = PaymentSdk.getContext().getString(StringResources.invalid_pin);
                    } else if (resultCode == 10) {
                        code = 28;
                        message = PaymentSdk.getContext().getString(StringResources.maximum_pin_tries_reached);
                    } else if (resultCode == 11) {
                        code = 29;
                        message = PaymentSdk.getContext().getString(StringResources.pin_check_online);
                    }
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.operation_not_permitted);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 35;
                        message = PaymentSdk.getContext().getString(StringResources.refund_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.operation_not_permitted);
                    } else if (resultCode == 22) {
                        message = PaymentSdk.getContext().getString(StringResources.no_printer_paper);
                        code = 22;
                    }
                }
                break;
            // Pre-authorization cancellation step 1 assigns 49 for every resultCode, overriding
            // whatever the chain chose.
            case 11: // pre-authorization cancellation
                if (operationStep == 1) {
                    code = 49;
                    message = PaymentSdk.getContext().getString(StringResources.preauth_cancellation_processing);
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 51;
                        message = PaymentSdk.getContext().getString(StringResources.preauth_cancellation_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 39) {
                        code = 43;
                        message = PaymentSdk.getContext().getString(StringResources.invalid_preauth_code);
                    } else if (resultCode == 19) {
                        code = 44;
                        message = PaymentSdk.getContext().getString(StringResources.amount_higher_preauth);
                    } else if (resultCode == 40) {
                        code = 45;
                        message = PaymentSdk.getContext().getString(StringResources.preauth_already_finished);
                    }

                }
                break;
            // Completion matches cancellation except for its processing code (48) and its success
            // code (50).
            case 10: // pre-authorization completion
                if (operationStep == 1) {
                    code = 48;
                    message = PaymentSdk.getContext().getString(StringResources.preauth_completion_processing);
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 50;
                        message = PaymentSdk.getContext().getString(StringResources.preauth_completion_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 39) {
                        code = 43;
                        message = PaymentSdk.getContext().getString(StringResources.invalid_preauth_code);
                    } else if (resultCode == 19) {
                        code = 44;
                        message = PaymentSdk.getContext().getString(StringResources.amount_higher_preauth);
                    } else if (resultCode == 40) {
                        code = 45;
                        message = PaymentSdk.getContext().getString(StringResources.preauth_already_finished);
                    }
                }
                break;
            case 7: // reprint
                // For reprint, resultCode 0 at step 1 already reports completion (37), the same
                // code as at step 5. So a caller may see 37 without any step-5 report.
                if (operationStep == 1) {
                    if (resultCode == 0) {
                        code = 37;
                        message = PaymentSdk.getContext().getString(StringResources.reprint_completed_successfully);
                    } else if (resultCode == 17) {
                        code = 20;
                        message = PaymentSdk.getContext().getString(StringResources.no_transaction_for_reprint);
                    } else if (resultCode == 21) {
                        message = PaymentSdk.getContext().getString(StringResources.terminal_dosnt_have_printer);
                        code = 21;
                    } else if (resultCode == 22) {
                        message = PaymentSdk.getContext().getString(StringResources.no_printer_paper);
                        code = 22;
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 37;
                        message = PaymentSdk.getContext().getString(StringResources.reprint_completed_successfully);
                    } else if (resultCode == 21) {
                        message = PaymentSdk.getContext().getString(StringResources.terminal_dosnt_have_printer);
                        code = 21;
                    }
                }
                break;
            case 12: // ping
                // Ping overwrites code and message at every step. Step 5 with resultCode 0 gives
                // 72, step 5 with any other result gives 73, and any other step gives 11
                // (ping_processing). For example, step 5 with resultCode 1 gets 4 from the chain
                // and then becomes 73, and step 2 with resultCode -1 goes from 80 to 11.
                if (operationStep == 5 && resultCode == 0) {
                    code = 72;
                    message = PaymentSdk.getContext().getString(StringResources.ping_successfully);
                } else if (operationStep == 5) {
                    code = 73;
                    message = PaymentSdk.getContext().getString(StringResources.ping_failed);
                } else {
                    code = 11;
                    message = PaymentSdk.getContext().getString(StringResources.ping_processing);
                }
                break;
            case 8: // print
                // For print, step 1 carries the terminal's final outcome. Results 23 and 24 map to
                // 40 and 41 only at this step. Step 5 remaps just 0 and 21.
                if (operationStep == 1) {
                    if (resultCode == 0) {
                        code = 42;
                        message = PaymentSdk.getContext().getString(StringResources.print_completed_successfully);
                    } else if (resultCode == 21) {
                        message = PaymentSdk.getContext().getString(StringResources.terminal_dosnt_have_printer);
                        code = 21;
                    } else if (resultCode == 22) {
                        message = PaymentSdk.getContext().getString(StringResources.no_printer_paper);
                        code = 22;
                    } else if (resultCode == 23) {
                        code = 40;
                        message = PaymentSdk.getContext().getString(StringResources.print_data_format_incorrect);
                    } else if (resultCode == 24) {
                        code = 41;
                        message = PaymentSdk.getContext().getString(StringResources.logo_index_incorrect);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 42;
                        message = PaymentSdk.getContext().getString(StringResources.print_completed_successfully);
                    } else if (resultCode == 21) {
                        message = PaymentSdk.getContext().getString(StringResources.terminal_dosnt_have_printer);
                        code = 21;
                    }
                }
                break;

            // Reversal step 1 assigns 60 for every resultCode. At step 5, results 17 and 18 map to
            // 20 and 62.
            case 16: // reversal
                if (operationStep == 1) {
                    code = 60;
                    message = PaymentSdk.getContext().getString(StringResources.reversal_processing);
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 0) {
                        code = 61;
                        message = PaymentSdk.getContext().getString(StringResources.reversal_completed_successfully);
                    } else if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 17) {
                        code = 20;
                        message = PaymentSdk.getContext().getString(StringResources.no_tran_to_reverse);
                    } else if (resultCode == 18) {
                        code = 62;
                        message = PaymentSdk.getContext().getString(StringResources.no_tran_found);
                    }
                }
                break;
            // The gift card balance check reuses the purchase PIN mappings at step 3. Step 5
            // success is 57, and step 1 assigns 54 for every resultCode.
            case 15: // gift card balance check
                if (operationStep == 1) {
                    code = 54;
                    message = PaymentSdk.getContext().getString(StringResources.giftcard_check_balance_processing);
                } else if (operationStep == 3) {
                    if (resultCode == 0) {
                        code = 11;
                        message = PaymentSdk.getContext().getString(StringResources.processing);
                    } else if (resultCode == 9) {
                        code = 27;
                        message = PaymentSdk.getContext().getString(StringResources.invalid_pin);
                    } else if (resultCode == 10) {
                        code = 28;
                        message = PaymentSdk.getContext().getString(StringResources.maximum_pin_tries_reached);
                    } else if (resultCode == 11) {
                        code = 29;
                        message = PaymentSdk.getContext().getString(StringResources.pin_check_online);
                    }
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 0) {
                        code = 57;
                        message = PaymentSdk.getContext().getString(StringResources.giftcard_check_balance_completed_successfully);
                    }
                }
                break;
            // Gift card activation assigns 52 at step 1 for every resultCode. Step 2 with
            // resultCode 0 gives processing (11), and step 5 success gives 55.
            case 13: // gift card activation
                if (operationStep == 1) {
                    code = 52;
                    message = PaymentSdk.getContext().getString(StringResources.giftcard_activation_processing);
                } else if (operationStep == 2) {
                    if (resultCode == 0) {
                        code = 11;
                        message = PaymentSdk.getContext().getString(StringResources.processing);
                    }
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 0) {
                        code = 55;
                        message = PaymentSdk.getContext().getString(StringResources.giftcard_activation_completed_successfully);
                    }
                }
                break;
            // Gift card deactivation follows activation's layout with codes 53 and 56.
            case 14: // gift card deactivation
                if (operationStep == 1) {
                    code = 53;
                    message = PaymentSdk.getContext().getString(StringResources.giftcard_deactivation_processing);
                } else if (operationStep == 2) {
                    if (resultCode == 0) {
                        code = 11;
                        message = PaymentSdk.getContext().getString(StringResources.processing);
                    }
                } else if (operationStep == 4) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    }
                } else if (operationStep == 5) {
                    if (resultCode == 14) {
                        code = 3;
                        message = PaymentSdk.getContext().getString(StringResources.internal_error_occurred);
                    } else if (resultCode == 0) {
                        code = 56;
                        message = PaymentSdk.getContext().getString(StringResources.giftcard_deactivation_completed_successfully);
                    }
                }
                break;
        }
        // A new instance is returned on every call, never null. Every branch that matched has
        // already called PaymentSdk.getContext(), so a context must be available whenever any
        // mapping applies.
        OperationResult result = new OperationResult();
        // Whatever the two passes left in the locals is copied into the result. That includes the
        // -1 and empty-string defaults when nothing matched.
        result.setMessage(message);
        result.setCode(code);
        return result;
    }
}
